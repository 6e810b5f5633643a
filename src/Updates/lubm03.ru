PREFIX ub: <http://swat.cse.lehigh.edu/onto/univ-bench.owl#>
DELETE { ?x ub:takesCourse ?c . }
INSERT { ?x ub:teachingAssistantOf ?c . }
WHERE { ?x a ub:GraduateStudent . ?x ub:takesCourse ?c . }
