#!/usr/bin/env bash
# Run by Maven: links the resources with Debian's aapt into target/cashier.apk for Robolectric.
set -e
cd "$(dirname "$0")"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
cd target
mkdir -p generated-sources/r
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in aar/*.aar; do
    d=${aar%.aar}
    unzip -qo $aar -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] && res+=(-S $d/res)
    packages+=:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
# aapt 10 takes neither <id> in values nor android:lStar.
grep -rlE '<id name=|android:lStar' aar | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F cashier.apk --extra-packages $packages
rm generated-sources/r/com/renlarix/cashier/R.java
