package app.storage;

/**
 * Shared by the stores of one library instance; each BaseStorage is built with it.
 */
public final class StorageContext
{
}
