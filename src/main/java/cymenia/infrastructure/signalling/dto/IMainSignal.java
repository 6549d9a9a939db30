package cymenia.infrastructure.signalling.dto;

/**
 * Marks main signals; adds no members to ISignal.
 */
public interface IMainSignal extends ISignal {
}
