[playlist]
NumberOfEntries=1
File1=http://localhost:8765/streams/icy
Title1=Sample FM
Length1=-1
Version=2
