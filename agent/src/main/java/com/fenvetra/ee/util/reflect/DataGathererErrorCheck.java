package com.fenvetra.ee.util.reflect;

/**
 * Result flag of a data gatherer: stays valid until a step of the gathering fails, which marks it
 * invalid with a message.
 */
public class DataGathererErrorCheck
{
    private boolean valid = true;
    private String errorMessage;

    public boolean isValid()
    {
        return valid;
    }

    /**
     * The flag and message are set separately; setting valid back to true keeps any earlier
     * message, which toString then leaves out.
     */
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString()
    {
        return valid ? "valid" : "invalid: " + errorMessage;
    }
}
