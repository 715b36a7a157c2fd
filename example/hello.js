// Passes a string to Python and prints a string, an integer and a double that Python computed.
var util = new PythonEasyUtil();
util.addStringVariable("name", "world");
util.addStringAttributes("greeting");
util.addIntegerAttributes("length");
util.addDoubleAttributes("half");
var result = util.execScript("greeting = 'Hello, ' + name + '!'\nlength = len(name)\nhalf = length / 2");
print(JSON.stringify(result));
