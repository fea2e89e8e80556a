"""
templateRuleByFile.py - a plain stand-in for the Python rule matcher that EFRS runs as
<class-path folder>/pyCode/templateRuleByFile.py (PyController /py/execute and the /ws-chat
websocket, handler/ChatWebSocketHandler).  The real script is not part of the project.

    python templateRuleByFile.py <question, URL-encoded> <rule file path, URL-encoded>

It reads the rule file that util/RuleGenerator.generateRules wrote ("[{<name>的ID是<id>,
<name>的<param>参数对应的是<label>,...},...]"), picks the templates whose name the question
contains (or, if none, whose name contains the question without its leading "查看"), and
prints the match as one line of JSON, in the form the rules ask for:
  one template      {"id": <id>, "<param>": "<value>", ...}  values read from the question,
                    "查看<value><label>...的<name>"; a parameter not given is "XX"
  several templates {"<name>": <id>, ...}
  none              {}
The JSON is ASCII (\\u escapes), so the server reads it alike as GBK or UTF-8.
No language model, no fuzzy matching. Python 3, standard library only.
"""
import json
import re
import sys
from urllib.parse import unquote_plus


def parse_rules(text):
    """The rule text -> [(name, id, [(param, label), ...])] in file order."""
    heads = list(re.finditer(r'\{([^{}]*?)的ID是(\d+),', text))
    templates = []
    for i, head in enumerate(heads):
        name = head.group(1)
        block = text[head.end():heads[i + 1].start() if i + 1 < len(heads) else len(text)]
        params = re.findall(re.escape(name) + r'的([^,]+?)参数对应的是([^,]*),', block)
        templates.append((name, int(head.group(2)), params))
    return templates


def find_templates(question, templates):
    """Templates the question names (the longest names win), else those whose name holds the question."""
    named = [t for t in templates if t[0] and t[0] in question]
    named = [t for t in named if not any(t[0] != o[0] and t[0] in o[0] for o in named)]
    if not named:
        core = question[2:] if question.startswith('查看') else question
        named = [t for t in templates if core and core in t[0]]
    return named


def answer(question, templates):
    """The match as a dict: {"id": .., params} for one template, {name: id} for several, {} for none."""
    question = question.strip()
    found = find_templates(question, templates)
    if len(found) != 1:
        return {t[0]: t[1] for t in found}
    name, tid, params = found[0]
    prefix = question[:question.find(name)] if name in question else ''
    if prefix.startswith('查看'):
        prefix = prefix[2:]
    result = {'id': tid}
    values, start = {}, 0
    for pos, param, label in sorted((prefix.find(l), p, l) for p, l in params if l and l in prefix):
        values[param] = prefix[start:pos].strip(' ,，的') or 'XX'
        start = pos + len(label)
    for param, label in params:
        result[param] = values.get(param, 'XX')
    return result


def main():
    question = unquote_plus(sys.argv[1])
    with open(unquote_plus(sys.argv[2]), encoding='utf-8') as f:
        templates = parse_rules(f.read())
    print(json.dumps(answer(question, templates)))


if __name__ == '__main__':
    main()
