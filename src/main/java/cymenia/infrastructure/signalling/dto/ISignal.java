package cymenia.infrastructure.signalling.dto;

/**
 * A signal that can start or end a route; implemented by signal objects only.
 */
public interface ISignal {
}
