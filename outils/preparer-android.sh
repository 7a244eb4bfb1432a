#!/usr/bin/env bash
# Prépare la construction Android sous Maven (appelé par pom.xml, phase generate-sources) :
# classes des AAR sur les class paths, ressources empaquetées par aapt, R des bibliothèques,
# configuration de Robolectric, et le réglage du portail de remplacement (stubs/portail).
set -euo pipefail
cible=$1
racine=$(cd "$(dirname "$0")/.." && pwd)
cadre=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$cadre" ] || { echo "aapt et android-framework-res sont requis (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$cible/classes" "$cible/test-classes/com/android/tools" "$cible/generated-sources/r" "$cible/aar/res"
options_res=()
paquets=()

# Ouvre chaque AAR : classes.jar et libs/*.jar dans le dossier de classes, res/ à part.
ouvrir() {
    local aar=$1 classes=$2 nom dossier
    nom=$(basename "$aar" .aar)
    dossier="$cible/aar/res/$nom"
    rm -rf "$dossier"; mkdir -p "$dossier"
    unzip -q -o "$aar" -d "$dossier"
    for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dossier/res" ] || return 0
    # aapt v1 (Android 10) ne lit ni <id name=…/> ni android:lStar (API 31).
    find "$dossier/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    options_res+=(-S "$dossier/res")
    if [ -s "$dossier/R.txt" ]; then
        local paquet
        paquet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -n 1)
        # androidx.viewpager.R est déposé dans src/main/java.
        [ "$paquet" != androidx.viewpager ] && paquets+=("$paquet")
    fi
    return 0
}

for aar in "$cible"/aar/principal/*.aar; do ouvrir "$aar" "$cible/classes"; done
for aar in "$cible"/aar/test/*.aar; do
    [ -f "$cible/aar/principal/$(basename "$aar")" ] || ouvrir "$aar" "$cible/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M "$racine/src/main/AndroidManifest.xml" -I "$cadre" \
    -S "$racine/src/main/res" "${options_res[@]}" \
    --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
    -J "$cible/generated-sources/r" -F "$cible/resources.ap_"

cat >"$cible/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$cible/resources.ap_
android_merged_manifest=$racine/src/main/AndroidManifest.xml
android_custom_package=com.obnonia.app
EOF

# Réglage du portail de remplacement : portail.example désigne cette machine (boucle locale),
# avec un certificat à lui, généré ici et reconnu par la JVM des tests.
printf '127.0.0.1 portail.example\n127.0.0.1 localhost\n' >"$cible/hotes"
[ -f "$cible/portail.p12" ] || keytool -genkeypair -alias portail -keyalg RSA -keysize 2048 \
    -validity 30 -dname CN=portail.example -ext san=dns:portail.example \
    -storetype PKCS12 -keystore "$cible/portail.p12" -storepass portail -keypass portail >/dev/null 2>&1
