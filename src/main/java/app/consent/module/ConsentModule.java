package app.consent.module;

/**
 * A consent module that a host attaches through ConsentAttacher.
 */
public interface ConsentModule
{
}
