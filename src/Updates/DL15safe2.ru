PREFIX : <http://example.org/> 
DELETE { ?x a :Student } 
INSERT { ?x a :Professor } 
WHERE { ?x :knows :carl }
