package cymenia.infrastructure.signalling.dto;

/**
 * A distant signal: announces the aspect of the next main signal.
 */
public interface IDistantSignal extends ISignal {
}
