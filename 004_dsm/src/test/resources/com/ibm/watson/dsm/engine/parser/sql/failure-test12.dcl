// An attribute needs a name before its '='.
INPUT
a: CREATE TABLE a (x int);
ATTRIBUTES
= 2;
