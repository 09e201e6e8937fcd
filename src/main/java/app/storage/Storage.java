package app.storage;

/**
 * A store that loads its data on first use; BaseStorage implements it.
 */
public interface Storage
{
}
