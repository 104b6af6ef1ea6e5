// The identifier and its SQL must be separated by ':'.
INPUT
a: CREATE TABLE a (x int);
b CREATE TABLE b (x int);
