import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The app compiles against Robolectric's android-all, which also holds members the Android SDK hides. One of them,
 * TextView.setTextAsync(CharSequence), would win over the app's own extension of that name (TextView_Extensions.kt)
 * and leave every such text unset. This writes android.widget.TextView without it (and its nested classes) into a folder that goes first on
 * the Kotlin compile's class path, so the app compiles as against the SDK; tests run on the real android-all.
 * Usage: java -cp <asm> PublicSdkApi.java <android-all jar> <output folder>
 */
public class PublicSdkApi {
    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            ClassReader reader = new ClassReader(jar.getInputStream(jar.getEntry("android/widget/TextView.class")));
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    return name.equals("setTextAsync") ? null : super.visitMethod(access, name, descriptor, signature, exceptions);
                }
            }, 0);
            Path out = Paths.get(args[1], "android/widget/TextView.class");
            Files.createDirectories(out.getParent());
            Files.write(out, writer.toByteArray());
            // its nested classes beside it, as they are
            for (ZipEntry nested : Collections.list(jar.entries())) {
                if (nested.getName().startsWith("android/widget/TextView$")) {
                    Files.copy(jar.getInputStream(nested), Paths.get(args[1], nested.getName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
