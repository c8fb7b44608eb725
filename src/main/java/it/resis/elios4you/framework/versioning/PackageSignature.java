/*
 * Parses a dotted version string into major, minor and build numbers, with an optional leading
 * application name, and compares two signatures by those three numbers only.
 */
package it.resis.elios4you.framework.versioning;

public class PackageSignature {

    String applicationName = null;
    int major;
    int minor;
    int build;

    /**
     * Three parts are read as major.minor.build. Four parts take the first as the name, so
     * "app.2.10.7" gives "app", 2, 10, 7. Any other count throws, and a non-numeric part makes
     * parseInt throw.
     */
    public PackageSignature(String version) throws Exception {
        String[] parts = version.split("\\.");

        switch (parts.length) {
            case 3:
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
                build = Integer.parseInt(parts[2]);
                break;
            case 4:
                applicationName = parts[0];
                major = Integer.parseInt(parts[1]);
                minor = Integer.parseInt(parts[2]);
                build = Integer.parseInt(parts[3]);
                break;
            default:
                throw new Exception("Invalid signature");
        }
    }

    public boolean IsEqual(PackageSignature newVersion) {
        return newVersion.minor == this.minor && newVersion.major == this.major && newVersion.build == this.build;
    }

    /**
     * Major decides first, then minor, then build, so 2.0.0 beats 1.9.99. Equal signatures give
     * false.
     */
    public boolean IsGreaterThan(PackageSignature newVersion) {
        if (this.major > newVersion.major) return true;
        if (this.major < newVersion.major) return false;
        if (this.minor > newVersion.minor) return true;
        if (this.minor < newVersion.minor) return false;
        return this.build > newVersion.build;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.build;
    }
    /**
     * A three-part signature leaves applicationName null, so passing true prints "null.1.2.3".
     */
    public String toString(boolean includeApplicationName) {
        if (includeApplicationName)
            return this.applicationName + "." + this.major + "." + this.minor + "." + this.build;
        else
            return this.toString();
    }
}
