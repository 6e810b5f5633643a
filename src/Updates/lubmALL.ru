PREFIX ub: <http://swat.cse.lehigh.edu/onto/univ-bench.owl#>
PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
DELETE { ub:GraduateStudent rdfs:subClassOf ub:Person . ?x ub:takesCourse ?c . }
INSERT { ?x ub:teachingAssistantOf ?c . }
WHERE { ?x a ub:GraduateStudent . ?x ub:takesCourse ?c . }
