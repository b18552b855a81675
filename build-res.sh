# Run by Maven in target/: unpacks the AARs into classes/, makes R and res.apk with aapt.
set -e
rm -rf aars gen && mkdir -p aars gen classes
for a in aar/*.aar; do
  d=aars/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
done
# aapt v1 refuses three things in these libraries' res
find aars -path '*/res/values*' -name '*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/ format="[^"]*" name="android:/ name="android:/g'
find aars -path '*/res/layout*' -name '*.xml' | xargs sed -i 's#"@id/#"@+id/#g'
res=$(for d in aars/*/res; do echo "-S $d"; done)
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aars/*/AndroidManifest.xml | sort -u | tr '\n' ':')
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $res -J gen -F res.apk --extra-packages "${pkgs%:}"
javac -nowarn -d classes $(find gen -name R.java)
