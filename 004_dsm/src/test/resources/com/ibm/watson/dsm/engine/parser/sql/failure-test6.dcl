// An identifier must start with a letter.
INPUT
1a: CREATE TABLE 1a (x int);
