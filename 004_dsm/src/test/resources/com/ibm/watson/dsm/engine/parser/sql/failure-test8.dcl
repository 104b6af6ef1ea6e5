// Rules may not assign to an input table.
INPUT
a: CREATE TABLE a (x int);
PERSISTENT
b: CREATE TABLE b (x int, TOC_INTERNAL_ timestamp);

CLAUSE
a: SELECT b.x as x FROM b;
