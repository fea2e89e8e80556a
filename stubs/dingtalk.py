"""
dingtalk.py - a plain stand-in for DingTalk's open API (https://oapi.dingtalk.com), of which
EFRS's DingTalk login (DingTalkController, POST /dingTalk/getToken) calls one method through the
DingTalk SDK (DefaultDingTalkClient): POST /sns/getuserinfo_bycode?accessKey=&timestamp=&signature=
with the JSON body {"tmp_auth_code": "<code>"}.

    python3 stubs/dingtalk.py <port>        # then run EFRS with dingTalk.apiUrl=http://127.0.0.1:<port>

The user is derived from the code: the code is the user's DingTalk nickname, so it answers
{"errcode":0,"errmsg":"ok","user_info":{"nick":"<code>","openid":"openid-<code>","unionid":"unionid-<code>"}}.
An empty code, or a call without accessKey and signature, gets DingTalk's error answer (no user_info).
The signature is not verified. Python 3, standard library only.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        if url.path != '/sns/getuserinfo_bycode':
            self.send_error(404)
            return
        query = parse_qs(url.query)
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        code = body.get('tmp_auth_code') or ''
        if not query.get('accessKey') or not query.get('signature'):
            result = {'errcode': 40001, 'errmsg': '缺少accessKey或signature'}
        elif not code:
            result = {'errcode': 40078, 'errmsg': '不存在的临时授权码'}
        else:
            result = {'errcode': 0, 'errmsg': 'ok', 'user_info': {
                'nick': code, 'openid': 'openid-' + code, 'unionid': 'unionid-' + code}}
        data = json.dumps(result, ensure_ascii=False).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json;charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
