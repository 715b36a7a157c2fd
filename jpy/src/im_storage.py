"""Public storage and the tenant database, through requests that the server serves while the
runner runs (StorageProcesser, DatabaseProcesser).

A request is a properties file in a folder of the work folder, named by the run; the server
answers by renaming it to <name>_ok or <name>_error, with the rows or counts in <name>_data.
"""

import json
import os
import time
import urllib.parse

import im_context


def _escape(text):
    """Escapes for java.util.Properties: every character but printable ASCII as \\uXXXX."""
    units = text.encode("utf-16-be")
    codes = (int.from_bytes(units[i:i + 2], "big") for i in range(0, len(units), 2))
    return "".join(chr(c) if 0x20 < c < 0x7f and c != 0x5c else "\\u%04x" % c for c in codes)


def _request(folder, keys):
    """Leaves a request for the server and waits for its answer; returns the request's path."""
    directory = os.path.join(im_context.context["ServerContext.WorkDirectoryPath"], folder)
    os.makedirs(directory, exist_ok=True)
    path = os.path.join(directory, im_context.serial_name)
    for answer in (path + "_ok", path + "_error", path + "_data"):
        if os.path.exists(answer):
            os.remove(answer)
    # The server reads a request as soon as it exists: it appears whole, by a rename.
    with open(path + ".tmp", "w", encoding="ascii") as request:
        for key, value in keys.items():
            request.write("%s=%s\n" % (key, _escape(value)))
    os.rename(path + ".tmp", path)
    while not os.path.exists(path + "_ok"):
        if os.path.exists(path + "_error"):
            raise IOError("%s failed: %s" % (folder, keys))
        time.sleep(0.05)
    return path


def load(storage_path, local_path):
    """Copies the public storage file storage_path to the local file local_path."""
    _request("im_jpy_storage_tmp", {"mode": "load", "from": storage_path, "to": os.path.abspath(local_path)})


def send(local_path, storage_path):
    """Copies the local file local_path to the public storage file storage_path."""
    _request("im_jpy_storage_tmp", {"mode": "send", "from": os.path.abspath(local_path), "to": storage_path})


def _data(mode, sql_list):
    path = _request("im_jpy_database_tmp", {"mode": mode, "sql_list": json.dumps(sql_list)})
    with open(path + "_data", encoding="ascii") as data:
        return data.read().splitlines()


def _decode(text):
    return json.loads(urllib.parse.unquote_plus(text))


def select(sql_list):
    """For each SQL of sql_list, its rows: a list of dicts of column to string."""
    return [[_decode(row) for row in line[1:-1].split(",") if row] for line in _data("select", sql_list)]


def exec(sql_list):
    """For each SQL of sql_list, its update count, committed."""
    return [int(_decode(line)["count"]) for line in _data("exec", sql_list)]
