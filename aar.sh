#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of each AAR that it copied to target/aar into
# target/classes, then links the app's resources over appcompat's with Debian's aapt into R
# (compiled into target/classes) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd target
mkdir -p classes r
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S aar/appcompat/res -S aar/appcompat-resources/res -S aar/core/res \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
