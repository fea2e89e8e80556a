"""
chat.py - a plain stand-in for the chat service (the DeepSeek language model behind
http://127.0.0.1:5001/api/chat) that EFRS's report chooser calls (PyController /py/deepseek).
No language model: it answers by the rules of the templates, read from the newest *.rule file
that the server writes into <class-path folder>/rule (/py/execute and the /ws-chat websocket write
one; see util/RuleGenerator), with the matching of pyCode/templateRuleByFile.py.

    python3 stubs/chat.py <port> <rule folder>      # EFRS calls port 5001

POST /api/chat {"question": "...", "stream": false, "session_id": "..."} answers plain text:
  one template      ```json {"id": <id>, "<param>": "<value or XX>", ...} ```
  several templates ```json {"<name>": <id>, ...} ```
  none              a sentence (no JSON)
A question "基于上次返回的结果,将结果的<param>替换为<value>,..." (sent when parameters were
missing) changes those values in the session's last answer. Python 3, standard library only.
"""
import glob
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pyCode'))
from templateRuleByFile import answer, parse_rules  # noqa: E402

RULE_DIR = sys.argv[2] if len(sys.argv) > 2 else '.'
last_answers = {}  # session_id -> the last one-template answer


def templates():
    rules = sorted(glob.glob(os.path.join(RULE_DIR, '*.rule')), key=os.path.getmtime)
    if not rules:
        return []
    with open(rules[-1], encoding='utf-8') as f:
        return parse_rules(f.read())


def reply(question, session_id):
    question = question.split(',返回json格式字符串')[0]
    if question.startswith('基于上次返回的结果'):
        result = dict(last_answers.get(session_id, {}))
        if not result:
            return '没有上次返回的结果。'
        for key, value in re.findall(r'([^,]+?)替换为([^,]*)', question.split('将结果的', 1)[-1]):
            if key in result and key != 'id':
                result[key] = value
    else:
        result = answer(question, templates())
    if not result:
        return '没有找到与问题对应的模板。'
    if 'id' in result:
        last_answers[session_id] = result
    return '```json\n' + json.dumps(result, ensure_ascii=False) + '\n```'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split('?')[0] != '/api/chat':
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        data = reply(str(body.get('question', '')), str(body.get('session_id'))).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
