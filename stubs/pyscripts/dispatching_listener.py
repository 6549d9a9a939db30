"""Stand-in for the learning dispatching agent, which is not part of this project.

A plain Python listener that implements cymenia.simulation.listeners.IDispatchingListener over py4j.
Py4JDispatchingService starts it as `python <script> <java port> <python port>` and connects to it with a
py4j ClientServer. It answers each determine_action with the first action it is offered (the request
occupies its resources: first come, first served), keeps what it was told by save_action, and, when the JVM
holds the system property `dispatching.listener.log`, appends one line per call to that file:
    asked <state id> <state time> <train> <offered action types> <chosen index>
    saved <state id> <train or -> <action type> <total pending seconds>
    training <number of saved actions>
It ends when the Java side closes its standard input (the service stops it or the JVM ends).
"""
import sys

from py4j.clientserver import ClientServer, JavaParameters, PythonParameters


def train_number(action):
    train = action.getConcernedTrain()
    return train.getTrain().getNumber() if train is not None else "-"


class DispatchingListener:
    def __init__(self):
        self.gateway = None
        self.saved = []

    def has_initialized(self):
        return self.gateway is not None

    def determine_action(self, state, actions):
        choice = 0
        self.record("asked", state.getId(), state.getTime().toString(), train_number(actions[0]),
                    ",".join(str(action.getTypeId()) for action in actions), choice)
        return choice

    def save_action(self, action, duration):
        self.saved.append((action.getState().getId(), train_number(action), action.getTypeId()))
        self.record("saved", *self.saved[-1], duration.getTotalSeconds())

    def training(self):
        self.record("training", len(self.saved))

    def record(self, *fields):
        log = self.gateway.jvm.java.lang.System.getProperty("dispatching.listener.log")
        if log is not None:
            with open(log, "a") as file:
                file.write(" ".join(str(field) for field in fields) + "\n")

    class Java:
        implements = ["cymenia.simulation.listeners.IDispatchingListener"]


def main():
    java_port = int(sys.argv[1]) if len(sys.argv) > 1 else 25333
    python_port = int(sys.argv[2]) if len(sys.argv) > 2 else 25334
    listener = DispatchingListener()
    gateway = ClientServer(
        java_parameters=JavaParameters(port=java_port),
        python_parameters=PythonParameters(port=python_port, daemonize=True, daemonize_connections=True),
        python_server_entry_point=listener)
    listener.gateway = gateway
    sys.stdin.read()
    gateway.shutdown()


if __name__ == "__main__":
    main()
