// Hand-written SQL form: a transient table chosen from, a periodic rule and a statement that
// spans lines.
INPUT
reading: CREATE TABLE reading (sensor int, value double);

PERSISTENT
alarm: CREATE TABLE alarm (sensor int, TOC_INTERNAL_ timestamp);

TRANSIENT
candidate: CREATE TABLE candidate (sensor int);

CLAUSE
candidate[CHOOSE=2]: SELECT reading.sensor as sensor FROM reading
	WHERE (reading.value > 100.0);
alarm[END]: SELECT candidate.sensor as sensor, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM candidate;

BLOCK
alarm[DELETE,END,MSEC=60000]: SELECT alarm.sensor as sensor, alarm.TOC_INTERNAL_ as TOC_INTERNAL_ FROM alarm
	WHERE (NOT EXISTS (SELECT * FROM reading WHERE reading.sensor = alarm.sensor));
