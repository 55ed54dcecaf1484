package com.fenvetra.ee.util.version;

/**
 * The controller's version (major.minor.patch, more parts allowed) and profile, as its
 * configuration responses report them. A version text without numbers is "unknown".
 */
public class ControllerVersion
{
    private final int[] parts;
    private final String profile;
    private final String text;

    public ControllerVersion(int major, int minor, int patch)
    {
        this.parts = new int[]{major, minor, patch};
        this.profile = null;
        this.text = major + "." + minor + "." + patch;
    }

    public ControllerVersion(String version, String profile)
    {
        this.text = version;
        // Leading non-digits are stripped before parsing, so "v4.5.1" is parsed as "4.5.1". The
        // text field keeps the string exactly as given, for toString.
        this.parts = version == null ? new int[0] : AgentVersion.parse(version.trim().replaceAll("^[^0-9]*", ""));
        this.profile = profile;
    }

    public ControllerVersion(String version)
    {
        this(version, null);
    }

    public boolean isKnown()
    {
        return parts.length > 0;
    }

    public int getMajor()
    {
        // Missing parts read as 0, so an unknown version reports 0.0.0.
        return parts.length > 0 ? parts[0] : 0;
    }

    public int getMinor()
    {
        return parts.length > 1 ? parts[1] : 0;
    }

    public int getPatch()
    {
        return parts.length > 2 ? parts[2] : 0;
    }

    public String getProfile()
    {
        return profile;
    }

    /** Same version numbers (missing parts count as 0) and same profile. */
    public boolean isEquals(ControllerVersion other)
    {
        return other != null && AgentVersion.compare(parts, other.parts) == 0
                && (profile == null ? other.profile == null : profile.equals(other.profile));
    }

    public boolean isGreaterThanEquals(ControllerVersion other)
    {
        // Compares the numbers only and ignores the profile. Unlike isEquals, other must not be
        // null here.
        return AgentVersion.compare(parts, other.parts) >= 0;
    }

    /**
     * Whether an agent of this version text can work with this controller: true when the
     * controller is at least the version the agent text names after "compatible with", or when
     * either version is unknown.
     */
    public boolean isCompatibleWithAgentVersion(String agentVersionText)
    {
        // An unknown controller version or a null agent text is never treated as a mismatch.
        if (!isKnown() || agentVersionText == null)
        {
            return true;
        }
        int[] minimum = new AgentVersion(agentVersionText).getMinimumControllerParts();
        // A null minimum means the agent text names no controller minimum, so the agent is
        // accepted.
        return minimum == null || AgentVersion.compare(parts, minimum) >= 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ControllerVersion && isEquals((ControllerVersion) o);
    }

    @Override
    public int hashCode()
    {
        // Uses only the first three parts and never the profile, so objects that isEquals treats
        // as equal always hash alike. For example, 1.2.3 hashes to 961 + 62 + 3 = 1026.
        return getMajor() * 961 + getMinor() * 31 + getPatch();
    }

    @Override
    public String toString()
    {
        return (text == null ? "unknown" : text) + (profile == null ? "" : " (" + profile + ")");
    }
}
