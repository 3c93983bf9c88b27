package geometry

/** Shape of a BasisVectors mesh; only its type is used so far. */
class MeshShape
