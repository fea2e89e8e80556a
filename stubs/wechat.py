"""
wechat.py - a plain stand-in for WeChat Work's server API (https://qyapi.weixin.qq.com), of which
EFRS's WeChat Work login (WechatController, POST /weChat/getToken, through util/WechatUtil) calls:
  GET /cgi-bin/gettoken?corpid=&corpsecret=          -> {"errcode":0,"access_token":...,"expires_in":7200}
  GET /cgi-bin/auth/getuserinfo?access_token=&code=  -> {"errcode":0,"userid":...}

    python3 stubs/wechat.py <port>          # then run EFRS with wechat.apiUrl=http://127.0.0.1:<port>

The token is derived from corpid and corpsecret; the user id is derived from the code: the code is
the user's WeChat Work user id. A missing corpid or corpsecret, a token it did not issue, or an
empty code get WeChat's error answer (no token, no userid). Answers are JSON sent as text/plain,
as the project's converter (WechatMappingJackson2HttpMessageConverter) expects. Python 3,
standard library only.
"""
import hashlib
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def token_for(corpid, secret):
    return 'token-' + hashlib.sha256((corpid + ':' + secret).encode('utf-8')).hexdigest()[:32]


issued = set()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == '/cgi-bin/gettoken':
            if not query.get('corpid'):
                result = {'errcode': 41002, 'errmsg': 'corpid missing'}
            elif not query.get('corpsecret'):
                result = {'errcode': 41004, 'errmsg': 'corpsecret missing'}
            else:
                token = token_for(query['corpid'], query['corpsecret'])
                issued.add(token)
                result = {'errcode': 0, 'errmsg': 'ok', 'access_token': token, 'expires_in': 7200}
        elif url.path == '/cgi-bin/auth/getuserinfo':
            if query.get('access_token') not in issued:
                result = {'errcode': 40014, 'errmsg': 'invalid access_token'}
            elif not query.get('code'):
                result = {'errcode': 40029, 'errmsg': 'invalid code'}
            else:
                result = {'errcode': 0, 'errmsg': 'ok', 'userid': query['code']}
        else:
            self.send_error(404)
            return
        data = json.dumps(result, ensure_ascii=False).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain;charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
