/*
 * Splits a function ARN on colons and keeps only its name and optional qualifier; fromString is
 * the only way to build one, and it checks the shape first.
 */
package com.amazonaws.greengrass.common;

/**
 * The name and qualifier of a function ARN: arn:aws:lambda:region:account:function:name[:qualifier].
 */
public class FunctionArnFields {
    private final String name;
    private final String qualifier;

    private FunctionArnFields(String name, String qualifier) {
        this.name = name;
        this.qualifier = qualifier;
    }

    public static FunctionArnFields fromString(String arn) throws InvalidArnException {
        // The -1 limit keeps trailing empty fields, so an ARN ending in ':' gives 8 parts and an
        // empty qualifier; null gives no parts and fails the length check.
        String[] parts = arn == null ? new String[0] : arn.split(":", -1);
        if ((parts.length != 7 && parts.length != 8) || !"arn".equals(parts[0]) || !"lambda".equals(parts[2])
                || !"function".equals(parts[5]) || parts[6].isEmpty()) {
            throw new InvalidArnException(String.format("Invalid function ARN: %s", arn));
        }
        // For example, ...:function:echo:3 gives name echo and qualifier 3, while
        // ...:function:echo gives a null qualifier.
        return new FunctionArnFields(parts[6], parts.length == 8 ? parts[7] : null);
    }

    public String getName() {
        return name;
    }

    public String getQualifier() {
        return qualifier;
    }
}
