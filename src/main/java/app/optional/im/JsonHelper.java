package app.optional.im;

import com.google.gson.Gson;

/**
 * The shared Gson instance.
 */
public class JsonHelper {
    /**
     * Shared by MessageDao for ext maps and attachments.
     */
    public static Gson gson = new Gson();
}
