# Default script of cymenia.dispatching.services.Py4JDispatchingService: runs the stand-in listener beside it (stubs/pyscripts).
from dispatching_listener import main

main()
