set -e
mkdir -p target/classes target/aar
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename $f .aar); rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  # aapt (API 29) doesn't know the newer <id name=".."/> tag: write it in its older form.
  [ -d $d/res/values ] && sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' $d/res/values/*.xml
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes -x 'META-INF/*'; done
  # Kotlin finds top-level functions and extensions (lifecycleScope, ...) through these module files.
  unzip -qo $d/classes.jar 'META-INF/*.kotlin_module' -d target/classes 2>/dev/null || true
done
true
