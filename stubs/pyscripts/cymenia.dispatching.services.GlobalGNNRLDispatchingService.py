# Default script of cymenia.dispatching.services.GlobalGNNRLDispatchingService: runs the stand-in listener beside it (stubs/pyscripts).
from dispatching_listener import main

main()
