#!/usr/bin/env python3
"""Stand-in for llama.cpp's server: its OpenAI-compatible POST /v1/chat/completions, not streamed.

It understands nothing; it answers by rule:
- the last message is a tool result: reply with that text (a JSON string decoded);
- else, when a tool's description shares at least two words (lower case) with the user's last
  message: call the tool sharing most (the first on a tie), every string parameter set to the
  message's last word;
- else reply with the user's words repeated.
Usage: llm.py [PORT]   (default 8080)
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def words(text):
    return re.findall(r"\w+", (text or "").lower())


def text_of(message):
    content = message.get("content") or ""
    if isinstance(content, list):
        content = " ".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content


def answer(request):
    messages = request.get("messages", [])
    if messages and messages[-1].get("role") == "tool":
        result = text_of(messages[-1])
        try:
            decoded = json.loads(result)  # a tool's text comes as a JSON string
        except ValueError:
            decoded = None
        return {"role": "assistant", "content": decoded if isinstance(decoded, str) else result}
    user = next((text_of(m) for m in reversed(messages) if m.get("role") == "user"), "")
    said = words(user)
    best, best_shared = None, 1
    for tool in request.get("tools") or []:
        function = tool.get("function", {})
        shared = len(set(words(function.get("description"))) & set(said))
        if shared > best_shared:
            best, best_shared = function, shared
    if best is None:
        return {"role": "assistant", "content": " ".join(said)}
    properties = (best.get("parameters") or {}).get("properties") or {}
    arguments = {name: said[-1] for name, schema in properties.items() if schema.get("type") == "string"}
    call = {"id": "call_%d" % time.time_ns(), "type": "function",
            "function": {"name": best["name"], "arguments": json.dumps(arguments, ensure_ascii=False)}}
    return {"role": "assistant", "content": None, "tool_calls": [call]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            self.send_error(404)
            return
        request = json.loads(self.body() or b"{}")
        message = answer(request)
        print("llm:", json.dumps(message, ensure_ascii=False), flush=True)
        body = json.dumps({
            "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
            "model": request.get("model", "stand-in"),
            "choices": [{"index": 0, "message": message,
                         "finish_reason": "tool_calls" if message.get("tool_calls") else "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
        }, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                self.rfile.readline()
                return data
            data += self.rfile.read(size)
            self.rfile.readline()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
