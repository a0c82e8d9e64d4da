import ElvoBex.Licence;

/**
 * Does what an applet does at start-up: checks its licence for the
 * given codebase and document base, and prints the result.
 */
public class CheckLicence
{
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Usage : java -cp target/ElvoBex.jar example/CheckLicence.java <codebase> [documentbase]");
            return;
        }
        // With only one argument, the codebase doubles as the document base.
        String documentBase = args.length > 1 ? args[1] : args[0];
        System.out.println(new Licence().isValid(args[0], documentBase));
    }
}
