/*
 * Command-line host. Arguments starting with -- become context options, and any other argument
 * names the file, with the last such argument winning. The file's language is detected, the file
 * is evaluated into a Runner, and every Runner member is printed. The Runner is then run once,
 * between optional calls to functions found in the polyglot bindings: memory tracking is started
 * before run and stopped after it, and getAllocatedBytes is printed both before and after.
 */
package org.graalvm.polybench.example;

import java.io.File;
import java.io.IOException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/**
 * The host's part: builds a context with the options given as {@code --name=value}, evaluates the
 * {@code .pmh} file given, prints the Runner's members and runs it once, calling the instruments'
 * functions that it finds in the polyglot bindings around that run.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Context.Builder builder = Context.newBuilder();
        File file = null;
        for (String arg : args) {
            if (arg.startsWith("--")) {
                // The limit of 2 keeps later '=' characters in the value: "--a=b=c" gives a =
                // "b=c", and "--memory-usage" with no '=' gives "true".
                String[] option = arg.substring(2).split("=", 2);
                builder.option(option[0], option.length > 1 ? option[1] : "true");
            } else {
                file = new File(arg);
            }
        }
        if (file == null) {
            System.err.println("Usage: java -jar example.jar [--name=value ...] FILE.pmh");
            // Exits with 2 for a usage error and with 1 for failures that come later.
            System.exit(2);
        }
        try {
            // Building fails with IllegalArgumentException on an unknown option, which is reported
            // like the other errors.
            run(builder.build(), file);
        } catch (IllegalArgumentException | PolyglotException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println("Cannot read " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(Context context, File file) throws IOException {
        String language = Source.findLanguage(file);
        if (language == null) {
            // findLanguage returns null when no installed language detects the file.
            throw new IllegalArgumentException("No installed language reads " + file + ".");
        }
        Value runner = context.eval(Source.newBuilder(language, file).build());
        for (String member : runner.getMemberKeys()) {
            System.out.println(member + " = " + runner.getMember(member));
        }
        Value bindings = context.getPolyglotBindings();
        // Looked up once, so the readings before and after run both use the same function value.
        Value getAllocatedBytes = bindings.hasMember("getAllocatedBytes") ? bindings.getMember("getAllocatedBytes") : null;
        boolean tracksMemory = bindings.hasMember("startContextMemoryTracking");
        // Tracking starts before the first getAllocatedBytes reading, so the run and both readings
        // fall inside it.
        if (tracksMemory) {
            bindings.getMember("startContextMemoryTracking").execute();
        }
        if (getAllocatedBytes != null) {
            System.out.println("getAllocatedBytes() before run: " + getAllocatedBytes.execute());
        }
        Value result = runner.getMember("run").execute();
        if (getAllocatedBytes != null) {
            System.out.println("getAllocatedBytes() after run: " + getAllocatedBytes.execute());
        }
        System.out.println("run() returned: " + result);
        if (tracksMemory) {
            // The result is read as an object, and each of its members is printed as a byte count.
            Value usage = bindings.getMember("stopContextMemoryTracking").execute();
            for (String member : usage.getMemberKeys()) {
                System.out.println("memory " + member + " = " + usage.getMember(member) + " bytes");
            }
        }
    }
}
