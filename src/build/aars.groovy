// Build step: puts the AndroidX AARs' classes on the class path (Maven puts no AAR there) and
// compiles the app's resources with Debian's aapt, against the AARs' own resources, so that the
// libraries' R classes and Robolectric's resource table exist. The app's R.java is committed and
// must match what aapt assigns: a drift fails the build.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt 1 knows no <id name=".."/> shorthand and no API 31 attribute (framework-res is API 29).
        def values = new File(dir, 'res')
        if (values.exists()) values.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                def text = f.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<item name="android:lStar"[^>]*>[^<]*<\/item>/, '')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != text) f.text = fixed
            }
        }
        def libs = new File(dir, 'libs')
        def classes = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
        if (libs.exists()) libs.eachFileMatch(~/.*\.jar/) { unzip(it, classes) }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res.path
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = (manifest.text =~ /package="([^"]+)"/)
        if (pkg.find()) packages << pkg.group(1)
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def base = project.basedir
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it] }
cmd += ['-F', "$target/lauma.ap_", '-J', gen.path, '--output-text-symbols', target.path,
        '--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

// The app's own R is the committed one; aapt's must give every name the same number.
new File(gen, 'net/torveto/lauma/R.java').delete()
def committed = [:]
def type = null
new File(base, 'src/main/java/net/torveto/lauma/R.java').eachLine { line ->
    def t = (line =~ /class (\w+)\s*\{/)
    if (t.find()) type = t.group(1)
    def m = (line =~ /int (\w+)\s*=\s*(\d+);/)
    if (m.find()) committed["$type/${m.group(1)}"] = m.group(2) as long
}
def made = [:]
new File(target, 'R.txt').eachLine { line ->
    def p = line.split(' ')
    if (p[0] == 'int' && p[1] != 'styleable' && p[1] != 'attr' && p[1] != 'id') made["${p[1]}/${p[2]}"] = Long.decode(p[3])
}
def drift = committed.findAll { k, v -> made[k] != v }.collect { k, v -> "$k: R.java $v, aapt ${made[k]}" }
if (drift) throw new RuntimeException("R.java and the resources differ:\n" + drift.join('\n'))
project.addCompileSourceRoot(gen.path)
