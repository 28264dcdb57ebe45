package umich.mgrid.authorization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Points the classes at test settings in place of /etc/mgrid.properties,
 * and at a local policy file in place of /etc/grid-security/localhost-policy.xml
 * (a copy of the sample policy); and reads what a command prints.
 */
class Settings
{
    private static File folder;
    private static File localPolicy;

    static void use(String... lines) throws Exception
    {
        // The folder and the policy copy are made once per JVM. Later calls only rewrite
        // mgrid.properties, so each test can change settings.
        if (folder == null) {
            folder = Files.createTempDirectory("mgrid").toFile();
            localPolicy = new File(folder, "localhost-policy.xml");
            Files.copy(new File("etc/localhost-policy.xml").toPath(), localPolicy.toPath());
        }
        File propfile = new File(folder, "mgrid.properties");
        FileWriter out = new FileWriter(propfile);
        out.write("Auth.pep_port=17777\n"  // and no Auth.LogFile: the log goes to the console
                  + "Auth.PolicyFiles=" + localPolicy + "\n" + String.join("\n", lines) + "\n");
        out.close();
        set(MgridAuthServer.class, "propfile", propfile.getPath());
        set(MgridPDP.class, "propfile", propfile.getPath());
        set(MgridPDP.class, "localPolicyFile", localPolicy.getPath());
        set(UserMap.class, "PROPFILE", propfile.getPath());
    }

    private static void set(Class owner, String name, String value) throws Exception
    {
        // setAccessible allows private fields. The null target works only because these fields are
        // static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    interface Command
    {
        void run() throws Exception;
    }

    static String printedBy(Command command) throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            command.run();
        } finally {
            // Standard output is restored even when the command throws.
            System.setOut(stdout);
        }
        // Decoded with the platform's default charset.
        return printed.toString();
    }
}
