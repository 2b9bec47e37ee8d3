package net.torveto.lauma.api

/** Where the client keeps its session token. */
public interface TokenStore {
  /**
   * Nullable, so callers must handle the case where no token is stored.
   */
  public fun token(): String?

  public fun save(token: String)

  public fun clear()
}
