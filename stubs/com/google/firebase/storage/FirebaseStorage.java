// Stand-in for Firebase Storage: uploads become local files under the folder named by the system
// property "ghosttalk.storage.dir" (default: <java.io.tmpdir>/ghosttalk-storage); download URLs
// are file:// URIs of those files.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        return new File(System.getProperty("ghosttalk.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "ghosttalk-storage").getPath()));
    }
}
