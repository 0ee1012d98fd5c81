/*
 * Logs the given name through the invocation's logger, then returns a greeting built from that
 * name and the function name and version that the Context reports.
 */
import com.amazonaws.services.lambda.runtime.Context;

/**
 * Example JSON handler: takes {"name": ...} and the Context, and answers with a greeting.
 * Handler string: Hello::handleRequest
 */
public class Hello {
    public static class Input {
        public String name;
    }

    public String handleRequest(Input input, Context context) {
        context.getLogger().log("Greeting " + input.name);
        return String.format("Hello, %s, from %s version %s", input.name, context.getFunctionName(), context.getFunctionVersion());
    }
}
