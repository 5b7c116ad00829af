package fenlevex.service;

import fenlevex.data.cci.ConnectionFactory;

public interface BusinessLogicService extends CoreService
{
    public final static String SERVICE_NAME = "businessLogicService";

    /**
     * connection factory를 얻는다.
     *
     * @param connectionFactoryId String
     * @return ConnectionFactory
     */
    public ConnectionFactory getConnectionFactory(String connectionFactoryId);

}
