#!/usr/bin/env bash
# Packs the widget stand-in into assets/Widget.apk, then AndroidManifest.xml, res/ and assets/ with
# Debian's aapt into target/resources.ap_ and
# fails when aapt's R disagrees with the given R.java for any resource that is written.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target/generated-r
rm -rf "$out" target/resources.ap_
mkdir -p "$out"
# The article page loads fonts/DejaVuSans.ttf: a copy of the machine's DejaVu Sans (fonts-dejavu-core).
mkdir -p assets/fonts
cp -u /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf assets/fonts/DejaVuSans.ttf
# The widget app that Settings installs: a manifest-only stand-in (stubs/widget).
aapt package -f -M stubs/widget/AndroidManifest.xml -I "$framework" -F assets/Widget.apk
[ -s assets/Widget.apk ] || { echo "aapt wrote no assets/Widget.apk" >&2; exit 1; }
aapt package -f -M AndroidManifest.xml -S res -A assets -I "$framework" -F target/resources.ap_ -J "$out"
[ -s target/resources.ap_ ] || { echo "aapt wrote no target/resources.ap_" >&2; exit 1; }
# "type name value" lines, values in decimal
list() {
  awk '/static final class/ {t=$5} /static final int [A-Za-z_0-9]+ *=/ {
         sub(/;.*/, ""); split($0, a, "="); n=a[1]; sub(/ +$/, "", n); sub(/.* /, "", n); v=a[2]; gsub(/ /, "", v); print t, n, v }' "$1" |
  while read -r t n v; do printf '%s %s %d\n' "$t" "$n" "$v"; done | sort
}
given=src/main/java/com/evrivo/almawrid/arabic_english/R.java
bad=$(comm -23 <(list "$(find "$out" -name R.java)") <(list "$given"))
if [ -n "$bad" ]; then
  echo "aapt's R differs from the given R.java (pin these in res/values/public.xml or ids.xml):" >&2
  echo "$bad" >&2
  exit 1
fi
