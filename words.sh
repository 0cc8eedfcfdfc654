#!/bin/bash
# Makes the game's word lists from Debian's SCOWL lists (apt package: scowl) into the given
# directory (default src/main/assets): engwords.txt (dictionary 0), sowpods.txt (1), twl06.txt (2),
# nouns.txt (3). DBUtil reads them as windows-1251, one word a line split on "\n": upper-case A-Z,
# 2 to 15 letters. The line order is the computer's frequency rank (the easy and medium levels use
# the first part of the list), so words are ordered by SCOWL size (10 = most common, then 20, 35,
# ...), then by length, then alphabetically.
# Usage: bash words.sh [output directory]
set -e
out=${1:-src/main/assets}
dir=/usr/share/dict/scowl
[ -d $dir ] || { echo "words.sh: $dir missing (apt-get install scowl)" >&2; exit 1; }
mkdir -p "$out"
export LC_ALL=C

# list SIZES... -- SPELLINGS...: ranked, de-duplicated, upper-case words of the given sizes and spellings
list() {
  local sizes="" s f
  while [ "$1" != "--" ]; do sizes="$sizes $1"; shift; done; shift
  for s in $sizes; do
    for f in "$@"; do
      [ -f $dir/$f-words.$s ] && sed "s/^/$s /" $dir/$f-words.$s
    done
  done | grep -aE '^[0-9]+ [a-z]{2,15}$' \
       | awk '{ print $1, length($2), $2 }' | sort -k1,1n -k2,2n -k3,3 \
       | awk '!seen[$3]++ { print toupper($3) }'
}

list 10 20 35 40 50 -- english american british > "$out/engwords.txt"
list 10 20 35 40 50 55 60 70 -- english american british variant_1 british_variant_1 > "$out/sowpods.txt"
list 10 20 35 40 50 55 60 -- english american > "$out/twl06.txt"
# Nouns (an approximation: SCOWL has no parts of speech): singular words of 3+ letters of the main
# list whose regular plural is in the list too (+S; +ES after S, X, Z, CH, SH; Y -> IES).
awk 'NR == FNR { w[$0] = 1; next }
     length($0) >= 3 && $0 !~ /(S|LY|ING|ED)$/ {
       s = $0; p = (s ~ /(X|Z|CH|SH)$/) ? s "ES" : s "S"
       if (w[p] || (s ~ /[^AEIOU]Y$/ && w[substr(s, 1, length(s) - 1) "IES"])) print s }' \
    "$out/engwords.txt" "$out/engwords.txt" > "$out/nouns.txt"
