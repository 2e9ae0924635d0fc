# From target/: the AARs' classes onto the class path, R by aapt.
set -e
rm -rf aar gen && mkdir -p aar gen
for f in dependency/*.aar; do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d && unzip -qo $d/classes.jar -d classes
  if [ -d $d/res/values ]; then
    sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
    S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt p -fm -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages ${P#:} -F app.ap_
javac -nowarn -d classes $(find gen -name '*.java')
