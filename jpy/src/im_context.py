"""The caller's context, filled by the runner before the code runs.

context: the snapshot that PythonEasyUtil.imObjectCreate takes, by its keys, such as
"ServerContext.WorkDirectoryPath" or "AccountContext.UserCd".
serial_name: the name of this run, which names its requests to the server.
"""

context = {}
serial_name = ""
