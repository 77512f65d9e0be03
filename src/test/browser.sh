#!/bin/sh
# The tests' browser (xdg-open's BROWSER, set by surefire): records the address it is handed in the working folder
echo "$1" >> browsed.txt
