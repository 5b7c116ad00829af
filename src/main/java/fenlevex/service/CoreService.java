/*
 * A Service that can name, as a comma-separated id list, the other services it needs started
 * first.
 */
package fenlevex.service;

public interface CoreService extends Service
{
    /**
     *
     * @param serviceIds String
     */
    public void setDependencyServiceIds(String serviceIds);

    /**
     *
     * @return String[]
     */
    public String[] getDependencyServiceIdArray();

}
