#!/bin/sh
# Rebuilds the stand-in ROM binaries beside their sources (acme from Debian's acme package, the
# console font from console-setup-linux).
set -e
cd "$(dirname "$0")"
mkdir -p vic20 c64 c128 drives
acme -f plain -o vic20/rom.bin vic20.a
split -b 8192 -d -a 1 vic20/rom.bin vic20/part
mv vic20/part0 vic20/basic.bin
mv vic20/part1 vic20/kernal.bin
rm vic20/rom.bin
acme -f plain -o c64/rom.bin c64.a
split -b 8192 -d -a 1 c64/rom.bin c64/part
mv c64/part0 c64/basic.bin
mv c64/part2 c64/kernal.bin
rm c64/rom.bin c64/part1
acme -f plain -o drives/dos1541.bin dos1541.a
acme -f plain -o drives/dos1571.bin dos1571.a
python3 charrom.py
acme -DVDC=1 -f plain -o c128/vdc.bin c128.a
acme -DVDC=0 -f plain -o c128/rom.bin c128.a
split -b 32768 -d -a 1 c128/rom.bin c128/part
mv c128/part0 c128/basic.bin
mv c128/part1 c128/kernal.bin
rm c128/rom.bin c128/vdc.bin
