package app.whisper.table;

// The value KeyedSlots keeps in each slot; nothing reads a member of it.
public final class KeepAliveSupport {
}
