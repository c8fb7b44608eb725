package it.resis.elios4you.framework.versioning;

// L'oggetto deve essere inizializzato con il metodo statico parseString, questo per avere la possibilità
// di catturare eventuali eccezioni che possono derivare dal parsing della stringa
public class VersionSignature {
    public int major;
    public int minor;
    public int build;

    /**
     * Needs at least three dot-separated numbers; fewer throws ArrayIndexOutOfBoundsException, and
     * extra parts are ignored.
     */
    public VersionSignature(String sVersion) {
        String[] parts = sVersion.split("\\.");

        this.major = Integer.valueOf(parts[0]);
        this.minor = Integer.valueOf(parts[1]);
        this.build = Integer.valueOf(parts[2]);
    }

    /**
     * splitExpression is a regular expression, so a literal dot must be passed as "\\.".
     */
    public VersionSignature(String sVersion, String splitExpression) {
        String[] parts = sVersion.split(splitExpression);

        this.major = Integer.valueOf(parts[0]);
        this.minor = Integer.valueOf(parts[1]);
        this.build = Integer.valueOf(parts[2]);

    }

    public VersionSignature(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return String.valueOf(this.major) + "." + String.valueOf(this.minor) + "." + String.valueOf(this.build);
    }

    public boolean IsEqual(VersionSignature newVersion) {
        return newVersion.minor == this.minor && newVersion.major == this.major && newVersion.build == this.build;
    }

    /**
     * Compares major, then minor, then build; equal versions return false here and in IsLessThan.
     */
    public boolean IsGreaterThan(VersionSignature newVersion) {
        if (this.major > newVersion.major) return true;
        if (this.major< newVersion.major) return false;
        if (this.minor > newVersion.minor) return true;
        if (this.minor< newVersion.minor) return false;
        return this.build > newVersion.build;
    }

    public boolean IsLessThan(VersionSignature newVersion) {
        if (this.major < newVersion.major) return true;
        if (this.major > newVersion.major) return false;
        if (this.minor < newVersion.minor) return true;
        if (this.minor > newVersion.minor) return false;
        return this.build < newVersion.build;
    }

    // Construct a VersionSignature file from a valid string or null
    public static VersionSignature parseString(String sVersion) {
        // Returns null rather than throwing for null input or any string that fails to parse.
        if (sVersion == null || sVersion == "")
            return null;

        VersionSignature ret = null;
        try {
            String[] parts = sVersion.split("\\.");
            if (parts.length == 3)
                ret = new VersionSignature(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            else {
                // Alleged format: v6build44, v64build23, and so on
                parts = sVersion.split("build");
                // Example: "v258build7" gives 258 / 256 = 1, 258 % 256 = 2, so 1.2.7; "v64build23"
                // gives 0.64.23.
                int nVersion = 0;
                int build = Integer.parseInt(parts[1]);
                // Both "v" and "V" are removed before the number is parsed.
                String vparts = parts[0].toUpperCase().replace("V", "");
                nVersion = Integer.parseInt(vparts);
                // The packed version holds the major in the high byte and the minor in the low byte
                ret = new VersionSignature(nVersion / 256, nVersion % 256, build);
            }
        } catch (Exception ex) {

        }

        return ret;
    }

}
