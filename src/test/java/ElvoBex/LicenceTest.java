/*
 * Tests Licence through its public checks, and through reflection on its private fields. A local
 * codebase passes. A codebase that names an allowed directory passes in any letter case. Jars
 * signed by a freshly generated foreign key fail the full check. The shared calendar field decides
 * the time check, and a directory without the jar fails the jar check. Helpers read private fields
 * and run JDK tools, failing the test with the tool's output on a nonzero exit.
 */
package ElvoBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest
{
    private static final String LOCAL_CODEBASE = "http://localhost:8080/docroom/";

    @TempDir
    Path tempDir;

    /**
     * Reads a private Licence field by name so tests can see or change state that has no accessor;
     * renaming that field makes this throw NoSuchFieldException.
     */
    private static Object field(Licence pLicence, String pName) throws Exception
    {
        Field field = Licence.class.getDeclaredField(pName);
        field.setAccessible(true);
        return field.get(pLicence);
    }

    private void run(String... pCommand) throws Exception
    {
        // Replaces the tool name with its path under java.home, so keytool and jarsigner come from
        // the JDK running the tests rather than from PATH.
        pCommand[0] = Path.of(System.getProperty("java.home"), "bin", pCommand[0]).toString();
        // Merging stderr into stdout lets one read drain all output, which then becomes the
        // failure message if the exit code is not zero.
        Process process = new ProcessBuilder(pCommand).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void isValidHoldsOnLocalHost()
    {
        assertTrue(new Licence().isValid(LOCAL_CODEBASE, LOCAL_CODEBASE));
    }

    @Test
    void isValidRefusesJarsSignedByAnotherSubject() throws Exception
    {
        Licence licence = new Licence();
        Path docroom = Files.createDirectories(tempDir.resolve("docroom"));
        String keystore = tempDir.resolve("other.p12").toString();
        run("keytool", "-genkeypair", "-keystore", keystore, "-storepass", "changeit", "-alias", "other",
            "-keyalg", "RSA", "-dname", "CN=Another Signer", "-validity", "2");
        // Signs a jar under each of two names with the foreign key, so the codebase passes by name
        // while the jar check inside isValid meets only the foreign signature.
        for (Object name : new Object[] { field(licence, "_appletName"), "ElvoBex" })
        {
            Path jar = docroom.resolve(name + ".jar");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
            {
                out.putNextEntry(new JarEntry("ElvoBex/Applet.class"));
                out.write(new byte[] { 1, 2, 3 });
            }
            run("jarsigner", "-keystore", keystore, "-storepass", "changeit", jar.toString(), "other");
        }
        String codeBase = docroom.toUri().toString();
        // The codebase check alone still passes, so the false from isValid must come from the
        // signature.
        assertTrue(licence.isCodeBaseValid(codeBase));
        assertFalse(licence.isValid(codeBase, codeBase));
    }

    @Test
    void isCodeBaseValidMatchesAllowedNamesInAnyCase() throws Exception
    {
        Licence licence = new Licence();
        assertTrue(licence.isCodeBaseValid("http://www.example.com/DocRoom/"));
        assertEquals("Customer Alpha", field(licence, "_licencee"));
        assertFalse(licence.isCodeBaseValid("http://www.example.com/shop/"));
    }

    @Test
    void isTimeValidHoldsOnlyBetweenItsDates() throws Exception
    {
        Licence licence = new Licence();
        assertTrue(licence.isTimeValid());
        // This is the calendar object Licence holds, so setting it here changes what isTimeValid
        // and isValid see.
        Calendar now = (Calendar) field(licence, "now");
        now.set(2100, 0, 1);
        assertFalse(licence.isTimeValid());
        now.set(2011, 0, 1);
        assertFalse(licence.isTimeValid());
        assertFalse(licence.isValid(LOCAL_CODEBASE, LOCAL_CODEBASE));
    }

    @Test
    void isValidJarIsFalseWithoutTheJar() throws Exception
    {
        // The temp directory holds no ElvoBex jar, so the check must return false rather than
        // throw.
        assertFalse(new Licence().isValidJar(tempDir.toUri().toString(), "ElvoBex"));
    }
}
