#!/bin/sh
# Puts the AARs that Maven copied into target/aar on the class path (their classes.jar and libs/*.jar
# unzipped into target/classes) and compiles src/main/res with the AARs' resources through Debian's
# aapt into target/resources.ap_ and the R classes under target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
res=""
pkgs="com.zenvivex.yourbox:com.evsavel.ext.loading:com.evsavel.mediapicker:com.velrezo.ivpusic.imagepicker:com.evsavel.ext.barcode:com.yalantis.ucrop:com.evsavel.imagepreview:com.evsavel.toolkit:com.evsavel.encrypt:com.evsavel.debugstools:com.norreno.toast"
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d target/classes; fi
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # The resources of Stripe's sheet screens need Material Components', which the app has not: they
  # stay out, and those packages get R classes of the others' ids.
  case "$p" in com.stripe.android|com.stripe.android.paymentsheet) own=no ;; *) own=yes ;; esac
  if [ -d "$d/res" ] && [ $own = yes ]; then
    # aapt 1 knows neither <id name="x"/> nor android:lStar.
    grep -rl '<id \|android:lStar' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g; /<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g'
    res="$res -S $d/res"
  fi
  if [ -n "$p" ] && [ -d "$d/res" -o -f "$d/R.txt" ]; then pkgs="$pkgs:$p"; fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$pkgs"
