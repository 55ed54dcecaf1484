package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigFileChangeListener
{
    /**
     * onChange supplies the relative path, modification time and size of the file; onDelete
     * supplies only the path.
     */
    public void onChange(String relativePath, long lastModified, long fileSize);

    public void onDelete(String relativePath);
}
