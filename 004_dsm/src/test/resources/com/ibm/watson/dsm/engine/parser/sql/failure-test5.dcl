// An unknown statement modifier.
PERSISTENT
a[SOMETIMES]: CREATE TABLE a (x int, TOC_INTERNAL_ timestamp);
