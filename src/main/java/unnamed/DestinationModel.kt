package unnamed

class DestinationModel
