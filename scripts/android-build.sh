#!/bin/sh
# Maven's generate-sources step for the Android parts (run from the project folder):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# and runs Debian's aapt, which writes R for the app, for ExoPlayer's UI and for androidx.core,
# and the resource apk that Robolectric loads (see src/test/resources/com/android/tools).
set -e
t=target
unpack() { # unpack <aar folder> <classes folder>
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    rm -rf "$t/aar/$n" && unzip -qo "$a" -d "$t/aar/$n"
    [ -f "$t/aar/$n/classes.jar" ] && unzip -qo "$t/aar/$n/classes.jar" -d "$2"
  done
}
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
unpack $t/aars $t/classes
unpack $t/aars-test $t/test-classes
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aar/exoplayer-ui/res -S $t/aar/core/res \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages com.google.android.exoplayer2.ui:androidx.core -F $t/app.ap_
