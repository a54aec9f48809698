package io.ralvirel.ghosttalk;

/**
 * App-wide constants: the data version every server call carries as "verNo" (and the root of the
 * versioned data), the shared data area, and the push data key for the sender's user id.
 */
public class Define {
    /**
     * Changing this moves the root of all versioned data and changes the verNo sent with every
     * server call.
     */
    public static final String DATA_VER = "v1";
    public static final String DATA_COMMON = "common";
    public static final String USER_ENTITY_ID = "ghosttalk_user_entity_id";
}
