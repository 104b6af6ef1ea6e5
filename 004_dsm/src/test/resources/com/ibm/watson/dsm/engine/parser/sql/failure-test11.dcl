// A declaration must create the table it names.
INPUT
a: CREATE TABLE a (x int);
PERSISTENT
b: CREATE TABLE b (x int, TOC_INTERNAL_ timestamp);

PERSISTENT
c: CREATE TABLE d (x int, TOC_INTERNAL_ timestamp);
