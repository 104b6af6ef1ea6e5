// An action table takes no CHOOSE modifier.
INPUT
a: CREATE TABLE a (x int);
PERSISTENT
b: CREATE TABLE b (x int, TOC_INTERNAL_ timestamp);

ACTION
act[CHOOSE=1]: CREATE TABLE act (synchronous int, method varchar(128));
