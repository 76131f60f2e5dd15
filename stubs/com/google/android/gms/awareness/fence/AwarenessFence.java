package com.google.android.gms.awareness.fence;

/**
 * Stand-in for AwarenessFence of the Awareness API (see com.google.android.gms.awareness.Awareness):
 * a description of a condition, readable through toString, e.g.
 * "and(time(0,100), location-entering(1.0,2.0,400.0))".
 */
public class AwarenessFence {
    private final String description;

    AwarenessFence(String kind, Object... params) {
        StringBuilder text = new StringBuilder(kind).append('(');
        for (int i = 0; i < params.length; i++)
            text.append(i == 0 ? "" : ", ").append(params[i]);
        this.description = text.append(')').toString();
    }

    public static AwarenessFence and(AwarenessFence... fences) {
        return new AwarenessFence("and", (Object[]) fences);
    }

    public static AwarenessFence or(AwarenessFence... fences) {
        return new AwarenessFence("or", (Object[]) fences);
    }

    public static AwarenessFence not(AwarenessFence fence) {
        return new AwarenessFence("not", fence);
    }

    @Override
    public String toString() {
        return description;
    }
}
