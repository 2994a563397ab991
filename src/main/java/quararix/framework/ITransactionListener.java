package quararix.framework;

/**
 * Told when the transaction of a request commits or rolls back
 */
public interface ITransactionListener
{
    void doCommit();

    void doRollback();
}
